package com.aldelix.trainer.server.distributions;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;

import java.util.List;

/**
 * The ways new users are spread over testcases and engines. Testcases always get users in
 * proportion to their weights (counting the users they already have); the distributors differ in
 * how they choose engines. No engine gets more users than it can take, and in a test that runs to
 * completion no engine gets more users of a testcase than it has repeats of it.
 */
public enum UserDistributors
{
	/** Each user goes to the engine with the most remaining capacity. */
	BY_CAPACITY,
	/** Users go to the engines in turn, skipping engines that are full. */
	ROUND_ROBIN;

	/**
	 * Places new users.
	 */
	public interface UserDistributor
	{
		UserDistributionResult distributeUsers(UserDistributionParameters parameters);
	}

	/**
	 * Returns the distributor named in the settings, or {@link #BY_CAPACITY}.
	 */
	public static UserDistributors getCurrentUserDistributor()
	{
		String name = SystemProperties.getInstance().getUserDistributorName();
		if (name != null)
			for (UserDistributors distributor : values())
				if (distributor.name().equalsIgnoreCase(name.trim()))
					return distributor;
		return BY_CAPACITY;
	}

	public UserDistributor toUserDistributor()
	{
		return new UserDistributor()
		{
			@Override
			public UserDistributionResult distributeUsers(UserDistributionParameters parameters)
			{
				return distribute(parameters);
			}
		};
	}

	private UserDistributionResult distribute(UserDistributionParameters parameters)
	{
		LiveUserDistributionMap current = parameters.getCurrentDistribution();
		current.refreshRemainingEngineCapacities();
		int engines = current.getNumEngines();
		int cases = current.getNumCases();
		UserDistributionMap added = new UserDistributionMap(engines, cases);
		int[] per_case = splitByWeight(current, parameters.getUsersToAdd());

		int[] capacity = new int[engines];
		for (int e = 0; e < engines; e++)
			capacity[e] = current.getRemainingEngineCapacity(new EngineIndex(e));

		int unaccounted = 0;
		int next_engine = 0;
		for (int t = 0; t < cases; t++)
		{
			TestcaseIndex testcase = new TestcaseIndex(t);
			for (int u = 0; u < per_case[t]; u++)
			{
				int chosen = -1;
				for (int k = 0; k < engines; k++)
				{
					int e = this == ROUND_ROBIN ? (next_engine + k) % engines : k;
					EngineIndex engine = new EngineIndex(e);
					if (capacity[e] <= 0)
						continue;
					int repeats = current.getRepeats(engine, testcase);
					if (repeats >= 0 && current.getUsers(engine, testcase) + added.getUsers(engine, testcase) >= repeats)
						continue;
					if (this == ROUND_ROBIN)
					{
						chosen = e;
						break;
					}
					if (chosen < 0 || capacity[e] > capacity[chosen])
						chosen = e;
				}
				if (chosen < 0)
				{
					unaccounted++;
					continue;
				}
				added.addUsers(1, new EngineIndex(chosen), testcase);
				capacity[chosen]--;
				next_engine = (chosen + 1) % engines;
			}
		}
		return new UserDistributionResult(added, unaccounted);
	}

	/**
	 * Splits new users among the testcases so that all users (old and new) follow the weights of
	 * the entries as closely as possible.
	 */
	private static int[] splitByWeight(LiveUserDistributionMap current, int users)
	{
		List<LoadProfileEntry> entries = current.getProfile().getEntries();
		int cases = current.getNumCases();
		int[] result = new int[cases];
		if (cases == 0 || users <= 0)
			return result;
		long total_weight = 0;
		for (int t = 0; t < cases; t++)
			total_weight += entries.get(t).getWeight();
		long total = current.getTotalUsers() + users;
		double[] wanted = new double[cases];
		double wanted_sum = 0;
		for (int t = 0; t < cases; t++)
		{
			double share = total * (double) entries.get(t).getWeight() / total_weight;
			wanted[t] = Math.max(0, share - current.getTestcaseUsers(new TestcaseIndex(t)));
			wanted_sum += wanted[t];
		}
		// scale to exactly the new users, handing out the remainders largest first
		int given = 0;
		double[] remainder = new double[cases];
		for (int t = 0; t < cases; t++)
		{
			double exact = wanted_sum > 0 ? wanted[t] * users / wanted_sum : (double) users / cases;
			result[t] = (int) Math.floor(exact);
			remainder[t] = exact - result[t];
			given += result[t];
		}
		while (given < users)
		{
			int best = 0;
			for (int t = 1; t < cases; t++)
				if (remainder[t] > remainder[best])
					best = t;
			result[best]++;
			remainder[best] = -1;
			given++;
		}
		return result;
	}
}
